/*
 * A yes/no prompt view that shows a question from a string resource with two buttons, forwards the
 * tap to a YesNoListener and then hides the MenuContainer holding it.
 */
package net.bradetec.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.bradetec.R;
import net.bradetec.util.FontUtils;

public class AskingYesNoQuestionView extends FrameLayout {
    private TextView questionView;
    private TextView firstButton, secondButton;
    private String questionText;

    YesNoListener listener;

    public AskingYesNoQuestionView(Context context, int question) {
        super(context);

        inflate(context, R.layout.question_view, this);

        // question is a string resource id, not the text itself.
        questionText = context.getResources().getString(question);

        questionView = (TextView) findViewById(R.id.question);
        firstButton = (TextView) findViewById(R.id.first);
        secondButton = (TextView) findViewById(R.id.two);

        questionView.setText(questionText);
        questionView.setTypeface(FontUtils.proximaRegular());
        firstButton.setTypeface(FontUtils.proximaRegular());
        secondButton.setTypeface(FontUtils.proximaRegular());

        // clickListener is a field initializer, which Java runs before this constructor body, so
        // it is already set here.
        firstButton.setOnClickListener(clickListener);
        secondButton.setOnClickListener(clickListener);
    }

    OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps on any other id do nothing; the listener runs before the container is hidden,
            // and a null listener still dismisses.
            switch (view.getId()) {
                case R.id.first:
                    if (listener != null) listener.onYes();
                    dismiss();
                    break;

                case R.id.two:
                    if (listener != null) listener.onNo();
                    dismiss();
                    break;
            }
        }
    };

    private MenuContainer getParentContainer() {
        // Throws ClassCastException if the view sits in a parent that is not a MenuContainer, and
        // returns null when detached, which dismiss tolerates.
        return (MenuContainer) getParent();
    }

    final void dismiss() {
        MenuContainer container = getParentContainer();
        if (container != null) container.hide();
    }

    public void setOnDeleteListener(YesNoListener listener) {
        this.listener = listener;
    }
}
