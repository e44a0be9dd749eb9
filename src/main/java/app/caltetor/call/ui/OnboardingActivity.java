/*
 * Runs first-time setup. The user enters a display name, and pressing create stores it in Prefs
 * with a six-digit number, keeping any stored number that already has six characters. Once a
 * number exists, showNumber reveals it, hides the create button and locks the name field. Share
 * sends the number through the system chooser, and continue opens MainActivity and closes this
 * screen. If Prefs already reports setup done, the number is shown as soon as the screen opens.
 */
package app.caltetor.call.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.caltetor.call.Prefs;
import app.caltetor.call.R;

import java.security.SecureRandom;

/** First-run screen: choose a display name and generate the 6-digit number. */
public class OnboardingActivity extends CaltetorActivity {

    private Prefs prefs;
    private EditText nameInput;
    private LinearLayout numberBox;
    private TextView numberText;
    private Button createBtn;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_onboarding);
        prefs = new Prefs(this);
        nameInput = findViewById(R.id.name_input);
        numberBox = findViewById(R.id.number_box);
        numberText = findViewById(R.id.number_text);
        createBtn = findViewById(R.id.btn_create);

        nameInput.setText(prefs.name());
        createBtn.setOnClickListener(v -> createNumber());
        findViewById(R.id.btn_share).setOnClickListener(v -> share());
        findViewById(R.id.btn_continue).setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class)); finish();
        });

        // Returning users see their number at once instead of the create step.
        if (prefs.ready()) showNumber(prefs.number());
    }

    private void createNumber() {
        String name = nameInput.getText().toString().trim();
        // A blank or whitespace-only name is rejected and nothing is stored.
        if (name.isEmpty()) { Toast.makeText(this, R.string.onb_name_hint, Toast.LENGTH_SHORT).show(); return; }
        prefs.setName(name);
        String num = prefs.number();
        // An existing six-character number is kept, so pressing create again never changes the
        // user's number.
        if (num.length() != 6) { num = newNumber(); }
        prefs.setNumber(num);
        showNumber(num);
    }

    private void showNumber(String n) {
        numberBox.setVisibility(View.VISIBLE);
        numberText.setText(n);
        createBtn.setVisibility(View.GONE);
        // The name is locked once a number is shown, and the soft keyboard is dismissed.
        nameInput.setEnabled(false);
        nameInput.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
    }

    private void share() {
        String n = prefs.number();
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_number) + ": " + n);
        startActivity(Intent.createChooser(i, getString(R.string.share_number)));
    }

    private static String newNumber() {
        SecureRandom r = new SecureRandom();
        // nextInt(900000) returns 0 to 899999, so n falls in 100000 to 999999 and always has six
        // digits with no leading zero.
        int n = 100000 + r.nextInt(900000);
        return String.valueOf(n);
    }
}
