/*
 * Static helpers that turn content ratings and sign-in outcomes into reporting calls. Channels,
 * videos and programs are reduced to a name, a type tag ("channel", "video" or "program") and a
 * string id before they reach rating. auth sends a sign-up or login result as an analytics event
 * carrying the method and a success flag, and the event is dropped while FirebaseWrapper.isInit is
 * false.
 */
package ag.counters;

import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.a24h.api.v3.ChannelList;
import ag.common.wrapper.FirebaseWrapper;

import android.os.Bundle;

public class FabricWrapper{

    /**
     * Overload used by channels and videos; the score is always 5.
     */
    private static void rating(String itemName, String itemType, String itemId){
        rating(itemName, itemType, itemId, 5);
    }

    private static void rating(String itemName, String itemType, String itemId, int score){
    }

    public static void ratingProgram(Schedule program, int score){
        // Schedule entries without a program are ignored entirely.
        if (program.program != null) {
            // A score of 1 is not passed on as a rating; four marks are placed at fractions of the
            // duration instead, e.g. a duration of 600 gives marks at 300 (score 10), 200 (5), 150
            // (3) and 120 (2).
            if (score == 1){
                float d = program.duration;
                mark(program,Math.round(d/2),10);
                mark(program,Math.round(d/3),5);
                mark(program,Math.round(d/4),3);
                mark(program,Math.round(d/5),2);
            }
            else
                rating(program.program.name, "program", String.valueOf(program.program.id), score);
        }
    }

    private static void mark(Schedule program, long seconds, int score){
    }

    public static void ratingChannel(ChannelList channel){
        rating(channel.name, "channel", String.valueOf(channel.id));
    }

    public static void ratingChannel(Channel channel){
        rating(channel.name, "channel", String.valueOf(channel.id));
    }

    public static void ratingVideo(Video video){
        rating(video.name, "video", String.valueOf(video.id));
    }


    public static void auth(boolean isSignUp, boolean result, String method){
        if (isSignUp)
            signUpEvent(result, method);
        else
            logLogin(result,method);
    }

    private static void signUpEvent(boolean result, String method){
        // Nothing is logged before initialisation, and any exception while building or sending the
        // event is printed, never thrown to the caller.
        if (!FirebaseWrapper.isInit) return;
        try {
            Bundle param = new Bundle();
            param.putString("method", method);
            param.putBoolean("success", result);
            FirebaseWrapper.getFireBaseAnalytics().logEvent("sign_up", param);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void logLogin(boolean result, String method){
        if (!FirebaseWrapper.isInit) return;
        try {
            Bundle param = new Bundle();
            param.putString("method", method);
            param.putBoolean("success", result);
            FirebaseWrapper.getFireBaseAnalytics().logEvent("login", param);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
