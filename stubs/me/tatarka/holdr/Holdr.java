// Stand-in for the holder base class of the Holdr view-holder library (me.tatarka.holdr), which no
// served package has: the generated Holdr_* classes extend it and look their views up themselves.
package me.tatarka.holdr;

import android.view.View;

/**
 * Base of the view holders; each subclass finds its views in the given root view.
 */
public abstract class Holdr {

    public Holdr(View view) {
    }
}
