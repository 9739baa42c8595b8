/*
 * Holds a span of days, months and years, builds its localized text and converts it to an
 * approximate day count. The string constructor reads a hyphen-separated form such as "7-1-0" as
 * days, months and years in that order. Both text methods join the localized part for each
 * positive field, and timeString also shortens the one-month wording.
 */
package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Pattern;

public class Period extends DataObject {

    @SerializedName("days")
    public int days = 0;
    /**
     * Months defaults to 1, so a Period whose string gives no valid month still means one month.
     */
    @SerializedName("months")
    public int months = 1;
    @SerializedName("years")
    public int years = 0;

    public Period(String str) {
        if (str == null) str = "";

        // A null or empty input splits into the single part "", whose parse throws and is caught,
        // leaving 0 days, 1 month and 0 years.
        String[] args = Pattern.compile("-").split(str);

        // Parts are parsed in order, and the first bad part stops the rest, so later fields keep
        // their defaults; for example "3-x-2" gives 3 days, 1 month and 0 years.
        try {
            if (args.length > 0) {
                days = Integer.parseInt(args[0]);
            }

            if (args.length > 1) {
                months = Integer.parseInt(args[1]);
            }

            if (args.length > 2) {
                years = Integer.parseInt(args[2]);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public Period(int days, int months, int years) {
        this.days = days;
        this.months = months;
        this.years = years;
    }

    public String timeString() {
        String string = "";
        if (days > 0) {
            string += GlobalVar.decline(this.days, "days");
        }

        if (months > 0) {
            string += GlobalVar.decline(months, "months");
        }

        if (years > 0) {
            string += GlobalVar.decline(years, "years");
        }

        // Wherever the localized text for exactly one month appears, it is replaced by the short
        // months string.
        return string.replace(
                GlobalVar.decline(1L, "months"), WinTools.getString(R.string.months_short)
        );
    }

    public String getTitle() {
        String string = "";
        if (days > 0) {
            string += GlobalVar.decline(this.days, "days");
        }

        if (months > 0) {
            string += GlobalVar.decline(months, "months");
        }

        if (years > 0) {
            string += GlobalVar.decline(years, "years");
        }

        return string;
    }

    public int getDays() {
        int days = 0;
        // Each field counts only when positive, so negative parts add nothing; for example 0 days,
        // 1 month and 1 year gives 30 + 365 = 395.
        if (this.days > 0) {
            days += this.days;
        }

        // months and years are approximated as 30 and 365 days
        if (months > 0) {
            days += months * 30;
        }

        if (years > 0) {
            days += years * 365;
        }

        return days;
    }
}
