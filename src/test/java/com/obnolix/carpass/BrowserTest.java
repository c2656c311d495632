/*
 * Checks the app's web-page screens under Robolectric. A drawer entry's page must load in the
 * WebView at exactly its "url" argument, video links must leave the WebView for BrowserActivity,
 * and downloads must go out as an ACTION_VIEW intent. A page made visible before it has a view
 * must still load once attached. With no active network, BrowserActivity must show its connection
 * message in place of the browser.
 */
package com.obnolix.carpass;

import static com.obnolix.carpass.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obnolix.carpass.fragment.BrowserFragment;
import com.obnolix.carpass.fragment.GestioneDocumentiFragment;
import com.obnolix.carpass.fragment.GestioneUsatoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    @Test
    public void aMenuPageLoadsInTheWebViewAndHandsOnVideoLinksAndDownloads() {
        // Signing in resets the backend and opens the main screen; tapping the "Notizie" row must
        // put a BrowserFragment in the body.
        MainActivity main = signIn("mario.rossi", "Officina2024");
        MainScreenTest.tap(main, "Notizie");
        Fragment page = MainScreenTest.body(main);
        assertTrue(page instanceof BrowserFragment);
        WebView web = page.getView().findViewById(R.id.mybrowser);
        await("the page", () -> shown(web));
        // The loaded address must equal the argument displayView set, and its prefix shows it was
        // built by the non-"web:" path with a MOBILE type and a token.
        assertEquals(page.getArguments().getString("url"), web.getUrl());
        assertTrue(web.getUrl(), web.getUrl().startsWith("http://localhost:18080/web/index/news?type=MOBILE&token="));

        String video = "http://localhost:18080/web/e-check-video?idsession=CPMILANO01VC0001";
        // A true return means the WebView does not load the link itself; instead the app must
        // start BrowserActivity with the link in its "url" extra.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, video));
        Intent browser = nextStarted();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(video, browser.getStringExtra("url"));

        // The arguments are url, user agent, content disposition, MIME type and length; the app is
        // expected to pass the same url to an external viewer.
        shadowOf(web).getDownloadListener().onDownloadStart("http://localhost:18080/web/doc.pdf", "", "", "application/pdf", 10);
        Intent viewer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("http://localhost:18080/web/doc.pdf", viewer.getDataString());
    }

    /** A pager marks its first page visible before the page has a view; the page opens once it has one. */
    @Test
    public void aWebPageMarkedVisibleBeforeItHasAViewOpensLater() {
        Bundle args = new Bundle();
        args.putString("url", "http://localhost:18080/web/index/news");
        // One shared argument bundle serves all three screen types; each is marked visible before
        // it is added to a fresh activity, so the visibility call runs while getView is still
        // null.
        for (Fragment page : new Fragment[]{new BrowserFragment(), new GestioneDocumentiFragment(), new GestioneUsatoFragment()}) {
            page.setArguments(args);
            page.setUserVisibleHint(true);
            Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager()
                    .beginTransaction().add(android.R.id.content, page).commitNow();
            await("the page", () -> shown(page.getView().findViewById(R.id.mybrowser)));
        }
    }

    @Test
    public void offlineTheBrowserShowsTheConnectionMessage() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the offline case that getActiveNetworkInfo reports.
        shadowOf(cm).setActiveNetworkInfo(null);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(app(), BrowserActivity.class).putExtra("url", "http://localhost:18080/web/index/news")).setup().get();
        assertTrue(shown(browser.findViewById(R.id.connection_need)));
        assertFalse(shown(browser.findViewById(R.id.mybrowser)));
    }
}
