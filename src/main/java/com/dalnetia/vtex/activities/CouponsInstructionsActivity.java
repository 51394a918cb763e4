/*
 * Shows the coupon instructions layout and closes the screen when its close image is tapped.
 * onCreate sets the layout first, then attaches a click listener to that image that calls finish.
 */
package com.dalnetia.vtex.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.mercaldas.android.vtex.R;

public class CouponsInstructionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_coupons_instruction);

        ImageView closeButton=(ImageView)findViewById(R.id.coupons_instructions_close);
        closeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
