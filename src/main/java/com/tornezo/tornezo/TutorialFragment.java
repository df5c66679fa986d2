/*
 * Shows one full-screen tutorial image picked by the "pos" argument. onCreate loads all three
 * drawables and reads "pos", and onCreateView inflates the layout and shows images[pos]. The
 * arguments must be set before the fragment is created.
 */
package com.tornezo.tornezo;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class TutorialFragment extends Fragment {

    public int pos;
    private int[] imagesId = {R.drawable.sc_tutorial_first, R.drawable.sc_1_new, R.drawable.sc_3_tutorial};
    /**
     * Sized from imagesId so that each drawable index matches its resource id.
     */
    private Drawable[] images = new Drawable[imagesId.length];

    @Override
    public void onCreate(Bundle savedInstanceState) {

        for(int i=0;i<imagesId.length;i++){
            images[i]=this.getResources().getDrawable(imagesId[i]);
        }

        super.onCreate(savedInstanceState);
        // getArguments must not be null and should carry "pos". A missing key reads as 0.
        pos = getArguments().getInt("pos");
        Log.i("",""+pos);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tutorial_fragment, container,
                false);

        super.onCreateView(inflater,container,savedInstanceState);

        ImageView imgTutorial =(ImageView) rootView.findViewById(R.id.imgTutorial);
        // pos must be 0 to 2; any other value throws ArrayIndexOutOfBoundsException.
        imgTutorial.setImageDrawable(images[pos]);

        return rootView;
    }
}
