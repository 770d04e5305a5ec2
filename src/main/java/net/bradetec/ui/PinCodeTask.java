/*
 * Waits about two seconds off the UI thread, then resets PinCodeActivity's PIN entry on the UI
 * thread. It restores the title, clears the four pin boxes and the typed input, updates the delete
 * button, and finally unlocks input.
 */
package net.bradetec.ui;

import android.os.AsyncTask;

import net.bradetec.R;

class PinCodeTask extends AsyncTask<String, Void, String> {

    final PinCodeActivity activity;

    PinCodeTask(PinCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        return runDelay(params);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(String result) {
        updateUi(result);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        handleProgress(values);
    }


    protected String runDelay(String... params) {

        // Runs two one-second sleeps. An interrupt is only printed, and the loop goes on with the
        // next sleep.
        for (int everySec = 0; everySec < 2; everySec++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return "Executed";
    }

    protected void updateUi(String result) {

        // A purpose of "confirm", in any letter case, shows the confirmation title; null or any
        // other value shows the enter title.
        if (activity.purpose != null && activity.purpose.equalsIgnoreCase("confirm")) {
            activity.titleBox.setText(activity.getResources().getString(R.string.pincode_confirmation));
        } else {
            activity.titleBox.setText(activity.getResources().getString(R.string.pincode_enter));
        }

        activity.pinBoxes[0].setImageLevel(0);
        activity.pinBoxes[1].setImageLevel(0);
        activity.pinBoxes[2].setImageLevel(0);
        activity.pinBoxes[3].setImageLevel(0);

        activity.pinInput = "";

        activity.updateDeleteButton();

        // Input is unlocked last, after the boxes and the typed input are cleared.
        activity.inputLocked = false;

    }

    protected void handleProgress(Void... values) {

    }
}
