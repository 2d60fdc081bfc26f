/*
 * Drives a JAAS login whose credentials come either from a password or from a credentials cache,
 * chosen by the first argument. The Handler answers every callback the login module raises from
 * the three fixed arguments. Login must succeed before getSubject can show the principals, and
 * logout is called once the Subject has been printed.
 */
import com.ibm.security.auth.callback.CcacheFileTextInputCallback;
import com.ibm.security.auth.callback.DefaultCcacheTextInputCallback;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;

/**
 * Logs in through the JAAS entry KrbLogin (login.conf), prints the Subject and logs out.
 * Usage: LoginExample password|cache principal password|cache-URL
 */
public class LoginExample {

    public static void main(String[] args) throws Exception {
        // Fewer than three arguments fail here with an array index error, before any login is
        // tried.
        LoginContext lc = new LoginContext("KrbLogin", new Handler(args[0], args[1], args[2]));
        lc.login();
        System.out.println(lc.getSubject());
        lc.logout();
        System.out.println("Logged out");
    }

    static class Handler implements CallbackHandler {
        private final String way;
        private final String name;
        private final String value;

        Handler(String way, String name, String value) {
            this.way = way;
            this.name = name;
            this.value = value;
        }

        /**
         * Each callback is answered in turn. The value not matching the chosen way is set to null,
         * so at most one of password and cache URL is ever filled in.
         */
        public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
            for (Callback cb : callbacks) {
                if (cb instanceof NameCallback) {
                    ((NameCallback) cb).setName(name);
                } else if (cb instanceof PasswordCallback) {
                    ((PasswordCallback) cb).setPassword(way.equals("password") ? value.toCharArray() : null);
                } else if (cb instanceof CcacheFileTextInputCallback) {
                    ((TextInputCallback) cb).setText(way.equals("cache") ? value : null);
                } else if (cb instanceof TextOutputCallback) {
                    // Messages from the module are only printed, never answered.
                    System.out.println(((TextOutputCallback) cb).getMessage());
                } else if (!(cb instanceof DefaultCcacheTextInputCallback)) { // left unset: not the default cache
                    // Any other callback type stops the login with this exception.
                    throw new UnsupportedCallbackException(cb);
                }
            }
        }
    }
}
