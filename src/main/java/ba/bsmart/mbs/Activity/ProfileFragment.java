/*
 * Shows the signed-in user's username and full name, taken from BocaStatic.userAccount. The text
 * views are held statically so refreshNameAndUsername can be called without an instance.
 * onViewCreated sets them, onDestroyView clears them, and onResume fills them each time the
 * fragment comes back.
 */
package ba.bsmart.mbs.Activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

public class ProfileFragment extends Fragment {

    /**
     * Shared by all instances, and null whenever no profile view exists.
     */
    private static TextView textViewName;
    private static TextView textViewUsername;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textViewName = (TextView) getView().findViewById(R.id.textViewProfileName);
        textViewUsername = (TextView) getView().findViewById(R.id.textViewProfileUsername);

    }

    @Override
    public void onDestroyView() {
        // The views go away with the fragment's view, so refreshes stop until the next onViewCreated.
        textViewName = null;
        textViewUsername = null;
        super.onDestroyView();
    }


    public static void refreshNameAndUsername(){
        // Returns at once when no view is bound. The name joins first name and surname with one
        // space, so "Ann" and "Lee" give "Ann Lee".
        if(textViewName == null || textViewUsername == null)
            return;


        // Any exception is swallowed. A failure after the username has been set leaves the old
        // name text in place.
        try {
            textViewUsername.setText(BocaStatic.userAccount.getUsername());

            String name = BocaStatic.userAccount.getName() + " " + BocaStatic.userAccount.getSurname();

            textViewName.setText(name);

        } catch (Exception ignored) {
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        refreshNameAndUsername();
    }
}
