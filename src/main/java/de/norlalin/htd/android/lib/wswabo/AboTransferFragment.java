/*
 * Welcome screen for transferring an abo. Its accept button opens AboChipCardInputFragment, and on
 * resume the header shows the transfer title.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.norlalin.htd.android.lib.R;

/**
 * Fragment for the welcome screen for the transfer of the abo
 */
public class AboTransferFragment extends BaseAboFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_abo_transfer_subscription, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button button = view.findViewById(R.id.btn_abo_subs_accept);
        // Accepting moves on to entering the chip card; the screen offers no other action.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new AboChipCardInputFragment());
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.abo_title_transfer));
    }

    @Override
    public String getScreenName() {
        return "AboTransferFragment";
    }
}
