package org.cocos2dx.libIAPGooglePlay;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_misconfigured = 2131689500;
        public static int fail_increment_achievement = 2131689557;
        public static int fail_show_achievements = 2131689558;
        public static int fail_show_leaderboard = 2131689559;
        public static int fail_show_leaderboards = 2131689560;
        public static int fail_submit_score_leaderboard = 2131689561;
        public static int fail_unlock_achievement = 2131689562;
        public static int gamehelper_alert = 2131689566;
        public static int gamehelper_app_misconfigured = 2131689567;
        public static int gamehelper_license_failed = 2131689568;
        public static int gamehelper_sign_in_failed = 2131689569;
        public static int gamehelper_unknown_error = 2131689570;
        public static int license_failed = 2131689577;
        public static int sign_in_failed = 2131689584;
        public static int unknown_error = 2131689586;

        private string() {
        }
    }
}
