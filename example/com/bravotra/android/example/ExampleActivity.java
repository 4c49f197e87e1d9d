package com.bravotra.android.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.bravotra.android.BravotraSDK;

/**
 * The example app: one screen that calls BravotraSDK as an app would, and prints what happens.
 */
public class ExampleActivity extends Activity {

    LinearLayout layout;

    static void say(String line) {
        System.out.println("[example] " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        BravotraSDK.init(getApplicationContext());
        say("init called; initialized: " + BravotraSDK.isInitialized());

        BravotraSDK.setCOPPA(false);
        BravotraSDK.setDemoAge("34");
        BravotraSDK.setDemoGender("f");
        BravotraSDK.setDemoKeywords("golf,tennis");
        BravotraSDK.setLatitude(51.5);
        BravotraSDK.setLongitude(-0.12);
        say("targeting set: age 34, gender f, keywords golf,tennis, location 51.5,-0.12");
    }
}
