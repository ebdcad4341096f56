package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.norlalin.htd.android.lib.R;

/**
 * Shown instead of a new transfer while one is requested (status TRANSFER_REQUESTED). OK returns
 * to the subscription menu.
 */
public class AboTransferRequestedFragment extends BaseAboFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateInfo(inflater, container, R.string.abo_transfer_requested_info);
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.abo_title_transfer));
    }

    @Override
    public String getScreenName() {
        return "AboTransferRequested";
    }
}
