/*
 * Shared helpers for the study fragments: a promo button that opens a store listing, interstitial
 * ad loading and showing, a warning dialog, and switching between the four choice buttons and a
 * typed-answer field. loadAd fills the interstitial field that showAd and subclasses read, so with
 * ads on it has to run first.
 */
package com.lanrinix.spanish300words.study;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lanrinix.spanish300words.R;
import com.lanrinix.spanish300words.Utils;

public abstract class BaseStudyFragment extends Fragment {
    /**
     * Null until loadAd runs with ads on; each later loadAd call replaces it with a fresh request.
     */
    protected InterstitialAd interstitial;

    protected void promoSetUp(ImageView promo, TextView question, int stringExtra, final int promoApp) {
        question.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.hint_text_size));

        if (!getString(promoApp).equals("")) {
            promo.setVisibility(View.VISIBLE);
            promo.setImageResource(R.mipmap.ic_cloud1);
            question.setText(stringExtra);
            promo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.isOnline(getContext())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(String.format("market://details?id=%s&utm_source=%s&utm_medium=%s&utm_content=%s&utm_campaign=%s",
                                getString(promoApp), getString(R.string.app_id), "in-app-promo", "in-app-promo", "in-app-promo")));
                        startActivity(intent);
                    } else {
                        Utils.noInternetToast(getContext());
                    }
                }
            });
        } else {
            promo.setVisibility(View.GONE);
        }
    }

    /*ADS*/
    protected void loadAd() {
        // When ads are off this does nothing, so interstitial keeps its previous value.
        if (Utils.isAdsOn(getActivity().getBaseContext())) {
            interstitial = new InterstitialAd(getActivity().getBaseContext());
            interstitial.setAdUnitId(getString(R.string.admob_interstitial_id));
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        }
    }

    protected void showAd() {
        // Only a loaded ad is shown; an ad that is still loading is not shown.
        if (Utils.isAdsOn(getActivity().getBaseContext()) && interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    protected void showWarning(String title, String text) {
        AlertDialog.Builder builder;
        // Uses the Material alert theme on API 21 and up, and the default dialog theme below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getContext());
        }
        builder.setTitle(title)
                .setMessage(text)
                     .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                             /*Closes the dialog*/
                         }
                     })
                     .setIcon(android.R.drawable.ic_dialog_alert)
                     .show();
    }

    /**
     * Switches to typed input: the four choice buttons are hidden and the warning, edit field and
     * check button appear. hideEditAnswer reverses this and shows all four buttons, whatever the
     * number of choices.
     */
    protected void showEditAnswer(View rootView) {
        hideView(rootView, R.id.answer1);
        hideView(rootView, R.id.answer2);
        hideView(rootView, R.id.answer3);
        hideView(rootView, R.id.answer4);

        showView(rootView, R.id.answerWarn);
        showView(rootView, R.id.editAnswer);
        showView(rootView, R.id.check);
    }

    protected void hideEditAnswer(View rootView) {
        hideView(rootView, R.id.answerWarn);
        hideView(rootView, R.id.editAnswer);
        hideView(rootView, R.id.check);

        showView(rootView, R.id.answer1);
        showView(rootView, R.id.answer2);
        showView(rootView, R.id.answer3);
        showView(rootView, R.id.answer4);
    }

    protected void showView(View rootView, int id) {
        rootView.findViewById(id).setVisibility(View.VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, so hidden views take no layout space.
     */
    protected void hideView(View rootView, int id) {
        rootView.findViewById(id).setVisibility(View.GONE);
    }
}
