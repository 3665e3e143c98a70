package com.dalravik.music4shared;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the folder that downloads are saved in. Another one is picked through the system's folder
 * picker and kept as a tree URI; reset goes back to the default Downloads folder.
 */
public class Setting extends ActivityHeader {

    private static final int PICK_FOLDER = 7;

    private Preference preference;
    private TextView savePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        setHeader(getResources().getString(R.string.setting_title));

        preference = new Preference(this);
        savePath = findViewById(R.id.savePath);
        savePath.setText(preference.getSavePath());

        Button change = findViewById(R.id.change);
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER);
            }
        });

        Button reset = findViewById(R.id.reset);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preference.resetSavePath();
                savePath.setText(preference.getSavePath());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_FOLDER && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            preference.updateSavePath(uri.toString(), true);
            savePath.setText(preference.getSavePath());
        }
    }
}
