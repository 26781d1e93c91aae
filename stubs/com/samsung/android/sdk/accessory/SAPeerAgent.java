// Stand-in for the accessory SDK's peer agent, and for the watch behind it: the watch keeps the
// messages it is sent, and files sent to it land whole in its folder.
package com.samsung.android.sdk.accessory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SAPeerAgent {

    public final File folder;
    public final List<String> received = new ArrayList<>();
    /** The open connection to the watch; the watch talks back through it. */
    public SASocket socket;

    SAPeerAgent(File folder) {
        this.folder = folder;
    }
}
