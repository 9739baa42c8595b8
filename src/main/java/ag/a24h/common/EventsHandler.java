/*
 * Host-activity contract used by Base24hFragment: frames register and unregister by name, and
 * events reach the host through callMain.
 */
package ag.a24h.common;

import ag.a24h.api.models.system.Destination;
import ag.common.models.JObject;

import android.app.Activity;

public interface EventsHandler {
  void addFrame(String name, Common frame);

  void deleteFrame(String name);

  void callMain(String event_id, long item_id, JObject obj);

  boolean isPlayActivity();

  Activity getActivity();

  void setDestination(Destination destination);

  void freeMemory();

  boolean getMessageAllowShow();
}
