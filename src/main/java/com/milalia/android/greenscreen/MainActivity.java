/*
 * A full-screen solid-colour activity whose background can be blue, green or red, with the choice
 * kept in default shared preferences and restored at startup. Startup runs ad SDK setup,
 * loadPreferences, then initialize, which reads the stored colour index. A long press on the
 * layout opens a menu dialog, and each sub-dialog's back or close action reopens that menu. Window
 * focus and a system UI listener keep re-applying the immersive flags, and Handler posts delay an
 * occasional interstitial ad and a tip toast.
 */
package com.milalia.android.greenscreen;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

import java.util.Random;

public class MainActivity extends AppCompatActivity {

    /**
     * Handler created on the activity's construction thread (the main thread), so posted runnables
     * can touch views and show ads or toasts.
     */
    public Handler delayHandler = new Handler();
    public Random random = new Random();

    public String redColor = "#ff0103";
    public String greenColor = "#03ff01";
    public String blueColor = "#0000fd";

    public Intent playStoreIntent, playStoreWebIntent, privacyPolicyIntent;

    /**
     * Preference key under which the colour index is stored.
     */
    public String colorKeyString = "057gjs6stq";

    public View decorView;

    /**
     * Colour index shared by initialize, changeColorDialog and the preferences: 0 is blue, 1 is
     * green, 2 is red.
     */
    public int color;

    public ConstraintLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StartAppSDK.init(this, "YOUR_DEV_ID", "YOUR_APP_ID", true);
        StartAppAd.disableSplash();

        setContentView(R.layout.activity_main);

        // Must run before initialize, because initialize picks the background from the color field
        // that this call fills.
        loadPreferences();

        initialize();

        // Kept in a field because onWindowFocusChanged and the listener below both re-apply
        // fullscreen flags through it.
        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            public void onSystemUiVisibilityChange(int visibility) {
                // When the system bars come back (visibility returns to the plain visible value),
                // the immersive flags are set again so the screen stays full.
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                    decorView.setSystemUiVisibility(makeFullscreen());
                }
            }
        });

        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // nextInt(100) yields 0 to 99, and the test passes for 0 to 52, which is 53 of 100
                // values, so an ad shows on about 53% of launches, 500 ms after onCreate.
                if(random.nextInt(100) <= 52) {
                    StartAppAd.showAd(MainActivity.this);
                }
            }
        }, 500);
    }

    public void initialize() {
        // market URI for the store app; playStoreWebIntent below is the browser fallback used when
        // no activity handles it.
        playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=" + getResources().getString(R.string.devID)));
        playStoreWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=" + getResources().getString(R.string.devID)));
        privacyPolicyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.privacyPolicyLink)));

        layout = findViewById(R.id.layout);

        // Only indexes 0 to 2 set a colour; any other stored value leaves the layout's own
        // background from the XML.
        if(color == 0) {
            layout.setBackgroundColor(Color.parseColor(blueColor));
        }
        else if(color == 1) {
            layout.setBackgroundColor(Color.parseColor(greenColor));
        }
        else if(color == 2) {
            layout.setBackgroundColor(Color.parseColor(redColor));
        }

        // Returning true consumes the long press, so no normal click follows it.
        layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                menuDialog();
                return true;
            }
        });
    }

    public void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored value the index defaults to 1, so a first launch shows green.
        color = prefs.getInt(colorKeyString, 1);
    }

    public void savePreferences(String key, int input) {
        // apply() writes asynchronously and does not report failure.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(key, input).apply();
    }

    public void menuDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu);
        builder.setCancelable(true);
        builder.setItems(R.array.menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item positions must match the order of entries in the R.array.menu resource;
                // changeColorDialog and whatIsThisApp also take their titles from entries 0 and 4
                // of that array.
                switch (which) {
                    case 0:
                        changeColorDialog();
                        break;
                    case 1:
                        try {
                            startActivity(playStoreIntent);
                        } catch (ActivityNotFoundException e) {
                            startActivity(playStoreWebIntent);
                        }
                        break;
                    case 2:
                        personalizedAdsDialog();
                        break;
                    case 3:
                        try {
                            startActivity(privacyPolicyIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        whatIsThisApp();
                        break;
                }
                // Runs after every item, so the menu closes whether the choice opened another
                // dialog or left the app.
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    public void changeColorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] menu = getResources().getStringArray(R.array.menu);
        builder.setTitle(menu[0]);
        // The current index is passed as the checked item, so the dialog opens with the active
        // colour selected; the list positions must follow the same 0 blue, 1 green, 2 red order.
        builder.setSingleChoiceItems(R.array.changeColor, color, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        layout.setBackgroundColor(Color.parseColor(blueColor));
                        color = 0;
                        break;
                    case 1:
                        layout.setBackgroundColor(Color.parseColor(greenColor));
                        color = 1;
                        break;
                    case 2:
                        layout.setBackgroundColor(Color.parseColor(redColor));
                        color = 2;
                        break;
                    default:
                        dialog.cancel();
                }
                // Runs for every tap, including the default branch, so the index saved is whatever
                // color holds after the switch.
                savePreferences(colorKeyString, color);
            }
        });
        // The single-choice dialog stays open after a pick, so this button closes it and returns
        // to the menu.
        builder.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                menuDialog();
            }
        });
        builder.show();
    }

    public void personalizedAdsDialog() {
        // Inflated with a null parent because AlertDialog attaches it through setView.
        final View view = getLayoutInflater().inflate(R.layout.personalized_ads_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.personalizedAdsTitle))
                .setView(view)
                .setPositiveButton(R.string.personalizedAdsClose, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        menuDialog();
                    }
                })
                .setNeutralButton(R.string.personalizedAdsPrivacyPolicy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startActivity(privacyPolicyIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .show();

        // The agree and disagree buttons live in the inflated view, not the dialog's own buttons,
        // so they must cancel the dialog themselves before reopening the menu.
        view.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records consent as granted with the current time in milliseconds; the disagree
                // handler below records the same call with false.
                StartAppSDK.setUserConsent(MainActivity.this, "pas", System.currentTimeMillis(), true);
                dialog.cancel();
                menuDialog();
            }
        });

        view.findViewById(R.id.disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartAppSDK.setUserConsent(MainActivity.this, "pas", System.currentTimeMillis(), false);
                dialog.cancel();
                menuDialog();
            }
        });
    }

    public void whatIsThisApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] menu = getResources().getStringArray(R.array.menu);
        builder.setTitle(menu[4]);
        builder.setMessage(R.string.whatIsThisMessage);
        builder.setCancelable(true);
        builder.setNeutralButton(R.string.youtube, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unlike the privacy policy link, these two browser intents have no
                // ActivityNotFoundException handling.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.youtubeLink))));
            }
        });
        builder.setNegativeButton(R.string.wikiHow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.wikiHowLink))));
            }
        });
        builder.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                menuDialog();
            }
        });
        builder.show();
    }

    /**
     * The length argument is handed straight to Toast.makeText, so callers pass Toast.LENGTH_SHORT
     * or Toast.LENGTH_LONG.
     */
    public void showToast(String toastText, final int length) {
        SpannableString msg = new SpannableString(toastText);
        msg.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, toastText.length()-1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        Toast.makeText(this, msg, length).show();
    }

    private int makeFullscreen() {
        // Sticky immersive mode with hidden status and navigation bars; the layout flags keep the
        // content sized as if the bars were absent, so it does not jump when they briefly appear.
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus returns after dialogs close or the app is resumed, and the system may have shown
        // the bars meanwhile, so the flags are set again.
        if(hasFocus) {
            decorView.setSystemUiVisibility(makeFullscreen());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posted on every resume, not just the first, so the tip toast appears 123 ms after each
        // return to the activity.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showToast(getString(R.string.startupTip), Toast.LENGTH_SHORT);
            }
        }, 123);
    }

    @Override
    public void onBackPressed() {
        // The ad SDK gets the back event before super.onBackPressed runs its default handling,
        // which finishes the activity.
        StartAppAd.onBackPressed(this);
        super.onBackPressed();
    }
}
