// Stand-in for the UserVoice Android SDK's Config under its minified name (the SDK is not served
// by Maven Central). a(boolean)/b(boolean) are two display toggles, a(id, name, email) =
// identifyUser. Plain stand-in: keeps nothing.
package com.uservoice.uservoicesdk;

public class a_2 {

    public a_2(String site) {
    }

    public void a(boolean show) {
    }

    public void b(boolean show) {
    }

    public void a(String id, String name, String email) {
    }
}
