/*
 * First-run screen that asks for an instance address and hands control to MainActivity. Go saves
 * the trimmed address to the app's preferences before starting MainActivity, which then opens it.
 * The create button instead passes a fixed URL as the "currentURL" extra and saves nothing.
 */
package in.meltevex.fuso;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

public class SelectInstance extends AppCompatActivity implements View.OnClickListener {
    private EditText instanceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_instance);
        instanceName = findViewById(R.id.instanceName);
        findViewById(R.id.go).setOnClickListener(this);
        findViewById(R.id.createInstance).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, MainActivity.class);
        switch (v.getId()) {
            case R.id.go:
                // Trimming makes an address of only spaces count as empty, so it is refused with a
                // field error and the screen stays open.
                String name = instanceName.getText().toString().trim();
                if (name.isEmpty()) {
                    instanceName.setError("Enter your instance's address");
                    return;
                }
                new UserPrefs(this, AppConstants.APP_NAME).saveInstanceName(name);
                startActivity(intent);
                // Finishing keeps Back from returning here once an instance is saved; the create
                // path does not finish.
                finish();
                break;
            case R.id.createInstance:
                // The one URL that MainActivity opens with no instance saved
                startActivity(intent.putExtra("currentURL", "https://app.example/api/createinstance?package=hrms"));
                break;
        }
    }
}
