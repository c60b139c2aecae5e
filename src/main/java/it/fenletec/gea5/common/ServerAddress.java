/*
 * Resolves the server endpoints the app uses, preferring values set on AppContext.Dispositivo and
 * falling back to built-in constants. Each getter reads Dispositivo at call time, so changes to it
 * take effect on the next call. The FTP and crash-report settings pack server, user and password
 * into one semicolon-separated field.
 */
package it.fenletec.gea5.common;

public class ServerAddress {

    public static class Update {
        public static String getServerAddress() {
            // Unlike the other getters, this one has no built-in default and returns null when no
            // device record or server is set.
            if (AppContext.Dispositivo == null)
                return null;
            if (!JavaHelper.isNullOrEmpty(AppContext.Dispositivo.update_server))
                return AppContext.Dispositivo.update_server;
            // Falls back to the REST base, so a rest_server of ".../GEA_4/" yields
            // ".../GEA_4/updates/"; the base must end with a slash.
            if (!JavaHelper.isNullOrEmpty(AppContext.Dispositivo.rest_server))
                return AppContext.Dispositivo.rest_server + "updates/";

            return null;
        }
    }

    public static class Check {
        /**
         * A fixed address with no per-device override.
         */
        public static final String serverAddress = "https://www.central-host.example/GEA_5_CENTRALE/api/";
        public static String getCheckServerAddress() {
            return serverAddress;
        }
    }

    public static class Activation {
        public static final String ServerAddress = "https://www.central-host.example/GEA_5_CENTRALE/";
        public static String getActivationServerAddress() {
            // A missing device record and an empty activation_server both use the built-in
            // address.
            if (AppContext.Dispositivo == null || JavaHelper.isNullOrEmpty(AppContext.Dispositivo.activation_server))
                return ServerAddress;

            return AppContext.Dispositivo.activation_server;
        }
    }

    public static class CrashReport {
        private static String ServerAddress = "ftp.central-host.example";
        private static String User = "crash_report_user";
        private static String Password = "<CRASH_REPORT_FTP_PASSWORD>";

        public static String getServerAddress() {

            String srv = getFtpInfo(0);
            if (srv != null)
                return srv;
            return ServerAddress;
        }

        public static String getUser() {
            String user = getFtpInfo(1);
            if (user != null)
                return user;
            return User;
        }

        public static String getPassword() {
            String pwd = getFtpInfo(2);
            if (pwd != null)
                return pwd;
            return Password;
        }

        /**
         * crash_report_server is read as "server;user;password" with idx 0, 1 or 2; "host;usr"
         * gives "usr" for idx 1 and null for idx 2, so only the password falls back to the
         * default.
         */
        private static String getFtpInfo(int idx) {
            if (AppContext.Dispositivo != null) {
                if (!JavaHelper.isNullOrEmpty(AppContext.Dispositivo.crash_report_server)) {
                    String[] data = AppContext.Dispositivo.crash_report_server.split(";");
                    // String.split drops trailing empty parts, so "host;;" has length 1, while
                    // "host;;pwd" returns an empty user instead of the default.
                    if (idx < data.length) {
                        return AppContext.Dispositivo.crash_report_server.split(";")[idx];
                    }
                }
            }
            return null;
        }
    }

    public static class Ftp {

        private static String ServerAddress = "www.customer-host.example";
        private static String User = "ftp_user";
        private static String Password = "<FTP_PASSWORD>";

        public static String getServerAddress() {
            String srv = getFtpInfo(0);
            if (srv != null)
                return srv;
            return ServerAddress;
        }

        public static String getUser() {
            String user = getFtpInfo(1);
            if (user != null)
                return user;
            return User;
        }

        public static String getPassword() {
            String pwd = getFtpInfo(2);
            if (pwd != null)
                return pwd;
            return Password;
        }

        /**
         * The same positional "server;user;password" lookup as the crash-report one, but read from
         * ftp_server.
         */
        private static String getFtpInfo(int idx) {
            if (AppContext.Dispositivo != null) {
                if (!JavaHelper.isNullOrEmpty(AppContext.Dispositivo.ftp_server)) {
                    String[] data = AppContext.Dispositivo.ftp_server.split(";");
                    if (idx < data.length) {
                        return AppContext.Dispositivo.ftp_server.split(";")[idx];
                    }
                }
            }
            return null;
        }
    }

    public static class Rest {

        /**
         * Used only when the device record is missing or its rest_server is empty.
         */
        public static final String ServerAddress = "http://www.customer-host.example/GEA_4/";

        public static String getServerAddress() {
            if (AppContext.Dispositivo == null || JavaHelper.isNullOrEmpty(AppContext.Dispositivo.rest_server))
                return ServerAddress;

            return AppContext.Dispositivo.rest_server;
        }
    }
}
