/*
 * Shows a help screen with three tappable rows, each with its own arrow, and one text view that
 * holds the help content for all of them. Tapping a row that is not already selected turns its
 * arrow to 90 degrees with an animation, turns the previously selected arrow back, bolds that
 * row's label and fills the help text with the row's string. The rotatedArrows field records which
 * arrow is currently turned. viewWasTouched reads that field to undo the old arrow, then updates
 * it from the tapped arrow's view ID. The back button, the system back key and a right swipe each
 * close the screen.
 */
package com.drabelio.ONEBTRemote;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HelpActivity extends Activity {
    /**
     * Log tag, used when viewWasTouched gets an arrow whose ID it does not map.
     */
    private static final String TAG = HelpActivity.class.getSimpleName();
    protected TextView helpText;
    protected TextView appUsageText;
    protected TextView noConnectText;
    protected TextView contactUsText;
    protected TextView helpActivityTitle;

    protected ImageButton helpBackButton;

    protected ImageView appUsageArrow;
    protected ImageView noConnectArrow;
    protected ImageView contactArrow;

    protected RelativeLayout appUsageLayout;
    protected RelativeLayout noConnectLayout;
    protected RelativeLayout contactUsLayout;
    protected RelativeLayout helpBackground;

    protected Typeface bold_font;
    protected Typeface light_font;
    protected Typeface regular_font;

    /**
     * Names the arrow that is turned. The value none is only the starting state, because
     * viewWasTouched assigns only the other three.
     */
    protected enum RotatedArrows{none, appUsageArrow, noConnectArrow, contactArrow};

    /**
     * Starts as none, meaning no row has been opened yet.
     */
    RotatedArrows rotatedArrows = RotatedArrows.none;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);

        light_font =  Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf");
        bold_font = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf");
        regular_font = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");


        helpActivityTitle = (TextView) findViewById(R.id.helpActivityTitle);
        helpText = (TextView) findViewById(R.id.helpText);
        appUsageText = (TextView) findViewById(R.id.appUsageText);
        contactUsText = (TextView) findViewById(R.id.contactText);
        noConnectText = (TextView) findViewById(R.id.deviceConnectText);

        helpBackButton = (ImageButton) findViewById(R.id.helpBackButton);

        appUsageArrow = (ImageView) findViewById(R.id.appUsageArrow);
        noConnectArrow = (ImageView) findViewById(R.id.deviceConnectArrow);
        contactArrow = (ImageView) findViewById(R.id.contactArrow);

        appUsageLayout = (RelativeLayout) findViewById(R.id.appUsageBoxLayout);
        noConnectLayout = (RelativeLayout) findViewById(R.id.deviceConnectBoxLayout);
        contactUsLayout = (RelativeLayout) findViewById(R.id.contactLayout);

        helpBackground = (RelativeLayout) findViewById(R.id.helpBackground);

        // The title and the help body use the regular face; the three row labels start light and
        // switch to bold when their row is selected.
        helpActivityTitle.setTypeface(regular_font);
        helpText.setTypeface(regular_font);
        appUsageText.setTypeface(light_font);
        noConnectText.setTypeface(light_font);
        contactUsText.setTypeface(light_font);


        helpBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpActivity.this.finish();
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });

        // Same press tint as the other back button; returning false keeps the click listener
        // working.
        helpBackButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        helpBackButton.setColorFilter(Const.BUTTON_SHADED_WHITE_COLOUR);
                        break;
                    case MotionEvent.ACTION_UP:
                        helpBackButton.setColorFilter(null);
                        break;
                }
                return false;
            }
        });

        appUsageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row that is already open does nothing, so viewWasTouched is never
                // asked to turn an arrow that is already turned.
                if(rotatedArrows != RotatedArrows.appUsageArrow){
                    viewWasTouched(appUsageArrow);
                    // Only the selected row's label is bold; the other two are set back to light,
                    // whichever one was bold before.
                    appUsageText.setTypeface(bold_font);
                    contactUsText.setTypeface(light_font);
                    noConnectText.setTypeface(light_font);

                    // The single help view is made visible and its text replaced with this row's
                    // string.
                    helpText.setVisibility(View.VISIBLE);
                    helpText.setText(R.string.appUsageHelp);
                }
            }
        });


        noConnectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rotatedArrows != RotatedArrows.noConnectArrow) {
                    viewWasTouched(noConnectArrow);
                    appUsageText.setTypeface(light_font);
                    noConnectText.setTypeface(bold_font);
                    contactUsText.setTypeface(light_font);
                    helpText.setVisibility(View.VISIBLE);
                    helpText.setText(R.string.noConnectHelp);
                }
            }
        });


        contactUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rotatedArrows != RotatedArrows.contactArrow) {
                    viewWasTouched(contactArrow);
                    appUsageText.setTypeface(light_font);
                    noConnectText.setTypeface(light_font);
                    contactUsText.setTypeface(bold_font);
                    helpText.setVisibility(View.VISIBLE);
                    helpText.setText(R.string.contactUsHelp);
                }
            }
        });

        // A right swipe anywhere on the background closes the screen, without the slide transition
        // used elsewhere.
        helpBackground.setOnTouchListener(new OnSwipeTouchListener(this) {

            public void onSwipeRight() {
                HelpActivity.this.finish();
            }
        });

    }


    @Override
    public void onBackPressed(){
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

    }

    /**
     * When the view is touched, the arrow pointing toward it will be rotated.
     * If any other arrow is rotated, it will be rotated back so that only one
     * arrow is rotated at a time. The rotated arrow is kept track of with
     * rotatedArrows for future checks.
     * @param imageView The arrow pointing toward the touched view.
     */
    private void viewWasTouched(ImageView imageView){
        // In every state except none, the tapped arrow is turned to 90 and the old arrow is
        // animated back. The old arrow's resting rotation is then set to 0, so the back tween is
        // drawn from there.
        switch (rotatedArrows){
            case appUsageArrow:
                rotateBy90(imageView);
                rotateByNeg90(appUsageArrow);
                appUsageArrow.setRotation(0.0f);
                break;
            case noConnectArrow:
                rotateBy90(imageView);
                rotateByNeg90(noConnectArrow);
                noConnectArrow.setRotation(0.0f);
                break;
            case contactArrow:
                rotateBy90(imageView);
                rotateByNeg90(contactArrow);
                contactArrow.setRotation(0.0f);
                break;
            // With no arrow turned yet, only the tapped arrow needs animating.
            case none:
                rotateBy90(imageView);
                break;
        }
        // The new state comes from the tapped view's ID, not from the switch above; an
        // unrecognised ID only logs and keeps the previous state.
        switch(imageView.getId()){
            case R.id.appUsageArrow:
                rotatedArrows = RotatedArrows.appUsageArrow;
                break;
            case R.id.deviceConnectArrow:
                rotatedArrows = RotatedArrows.noConnectArrow;
                break;
            case R.id.contactArrow:
                rotatedArrows = RotatedArrows.contactArrow;
                break;
            default:
                Log.d(TAG, "viewWasTouched: no recognised imageView");
        }
    }

    /**
     * The arrow pointing toward the touched view will be rotated by 90 degrees.
     * @param imageView The arrow pointing toward the touched view.
     */
    private void rotateBy90(ImageView imageView){
        // The animation is loaded afresh on each call, so each arrow gets its own instance.
        Animation rotate90 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate90);
        // The tween is drawn on top of the rotation the view rests at, 90 once set below, so
        // rotate90 runs from -90 to 0 and the arrow is drawn turning from 0 to 90.
        imageView.setRotation(0.0f);
        imageView.startAnimation(rotate90);
        imageView.setRotation(90.0f);
    }

    /**
     * The rotated arrow will be animated back to its original direction.
     * @param imageView The rotated arrow.
     */
    private void rotateByNeg90(ImageView imageView){
        // Only starts the tween. The caller sets the resting rotation to 0 right after, and the
        // tween is drawn on top of that.
        Animation rotateNeg90 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim
                .rotateback90);
        imageView.startAnimation(rotateNeg90);
    }

}
