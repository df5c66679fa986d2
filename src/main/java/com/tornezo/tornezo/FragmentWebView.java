package com.tornezo.tornezo;

import android.app.Fragment;

/**
 * FragmentAbout only constructs it; the pages open in WebViewActivity.
 */
public class FragmentWebView extends Fragment {
}
