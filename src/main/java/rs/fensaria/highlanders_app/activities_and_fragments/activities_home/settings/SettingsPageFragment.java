package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

/**
 * Common superclass of the pages of the settings: it takes the hosting {@link SettingsCallback},
 * builds the plain list most pages show and sends the request of a page loading its rows.
 */
public abstract class SettingsPageFragment extends BaseFragment {

    protected SettingsCallback settingsCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // When the host does not implement SettingsCallback the field stays null. The pages call
        // it without a check, so every host must implement it.
        if (context instanceof SettingsCallback)
            settingsCallback = (SettingsCallback) context;
    }

    /**
     * A list without dividers showing the rows of the adapter; the listener, if any, takes the clicks.
     */
    protected ListView newListView(ViewGroup container, ListAdapter adapter,
                                   AdapterView.OnItemClickListener listener) {
        ListView listView = new ListView(container.getContext());
        listView.setDivider(null);
        listView.setOnItemClickListener(listener);
        listView.setAdapter(adapter);
        return listView;
    }

    /**
     * For a page that loads its rows from the server: its replies come to this page. Called in onStart.
     */
    protected void listenToServer() {
        // The receiver is made once and only re-pointed, so a page started again does not build a
        // second one.
        if (serverMessageReceiver == null)
            serverMessageReceiver = new ServerMessageReceiver();
        serverMessageReceiver.setListener(this);
    }

    protected void sendRequest(Object[] message) {
        // When the host is not a BaseActivity the request is dropped without any error.
        if (getActivity() instanceof BaseActivity)
            SocketManager.getInstance((HLApp) getActivity().getApplication())
                    .sendMessage(this, (BaseActivity) getActivity(), message);
    }
}
