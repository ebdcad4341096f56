/*
 * Lists the product items from AppConfig through ProductListAdapter and, on a tap, opens an info
 * dialog with the item's title and the message text looked up by its message id. The products
 * field keeps the same list the adapter shows, so a tapped position indexes it directly.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.DialogFactory.InfoDialogs;
import de.norlalin.htd.android.lib.pauswahl.adapter.ProductListAdapter;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2ListItem;
import de.norlalin.htd.android.lib.util.AppConfig;

import java.util.List;

/**
 * Overview of the region's products (start function 12); a tap shows the product's information.
 */
public class ProductOverviewFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Set in onCreateView; onItemClick relies on it being filled before any tap.
     */
    private List<Screen2ListItem> products;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_list, container, false);
        ListView listView = view.findViewById(R.id.main_listview);
        products = AppConfig.getInstance(getActivity()).getScreen2Items();
        listView.setAdapter(new ProductListAdapter<>(getActivity(), products, R.layout.menu_row));
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.title_product_overview));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the item at the tapped position twice: once for the dialog title, and once for the
        // message id that AppConfig.getMessageText resolves to the body text.
        InfoDialogs.showInfoDialog(getActivity(), products.get(position).getTitle(),
                AppConfig.getMessageText(products.get(position).getMessageId()));
    }

    @Override
    public String getScreenName() {
        return "ProduktUebersicht";
    }
}
