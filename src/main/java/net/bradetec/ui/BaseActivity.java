/*
 * Calls handleReturnFromBackground on every resume, after the superclass's onResume runs.
 */
package net.bradetec.ui;

public class BaseActivity extends TrunxBaseActivity {
    @Override
    protected void onResume() {
        super.onResume();
        handleReturnFromBackground();
    }
}
