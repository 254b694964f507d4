package rs.fensaria.highlanders_app.utility;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import us.highlanders.app.R;

/**
 * Checks a form field while it is typed in and marks it with an error while its text is not valid:
 * the e-mail field needs an e-mail address, a password field at least 8 characters.
 */
public class FieldValidationWatcher implements TextWatcher {

    private final int viewId;
    private final EditText field;

    public FieldValidationWatcher(int viewId, EditText field) {
        this.viewId = viewId;
        this.field = field;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        // An empty field shows no error, so clearing it removes its mark.
        if (text.isEmpty()) {
            field.setError(null);
        } else if (viewId == R.id.reset_pwd_email) {
            field.setError(AppUtils.isEmailValid(text) ? null : field.getContext().getString(R.string.error_invalid_email));
        } else {
            field.setError(AppUtils.isValidPassword(text) ? null : field.getContext().getString(R.string.error_invalid_password));
        }
    }
}
