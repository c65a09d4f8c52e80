/*
 * Shows the signed-in user's name and a sign-out button, then signs out along a path chosen by the
 * cloud type given at creation. For the Azure AD and G Suite types, it starts that provider's
 * sign-in activity with "SigningIn" set to false and waits in onActivityResult. Only a RESULT_OK
 * result then notifies the host through OnSignOutListener. Any other type notifies the host at
 * once. The host must implement OnSignOutListener; the listener is taken in onAttach and cleared
 * in onDetach.
 */
package net.mirivex.sassvault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class SignOutFragment extends Fragment {

    /**
     * Bundle keys that newInstance writes and onCreate reads back; both sides must use the same
     * constant.
     */
    private static final String ARG_USER_NAME = "UserName";
    private static final String ARG_CLOUD_TYPE = "CloudType";

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult to tell which
     * provider activity returned, so the two values must differ.
     */
    private static final int RC_SIGN_OUT_AZURE_AD = 9001;
    private static final int RC_SIGN_OUT_GSUITE = 9002;

    private String mUserName;
    private int mCloudType;
    private TextView mUserNameTextView;
    private Button mSignOutButton;
    private OnSignOutListener mSignOutListener;

    /**
     * The values go into the argument Bundle rather than fields, so the framework restores them
     * when it recreates the fragment and onCreate can read them again.
     */
    public static SignOutFragment newInstance(String userName, int cloudType) {
        SignOutFragment fragment = new SignOutFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_NAME, userName);
        args.putInt(ARG_CLOUD_TYPE, cloudType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the fragment was built without newInstance, mUserName stays null and mCloudType stays
        // 0, so the name shows empty and signOut switches on 0.
        if (getArguments() != null) {
            mUserName = getArguments().getString(ARG_USER_NAME);
            mCloudType = getArguments().getInt(ARG_CLOUD_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_sign_out, container, false);
        initializeUI( view );
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails when the host does not implement OnSignOutListener; rethrowing as an
            // unchecked error makes this fail at attach time instead of at the first sign-out.
            mSignOutListener = (OnSignOutListener) context;
        } catch (ClassCastException e) {
            throw new RuntimeException( context.toString( ) + " must implement OnFragmentInteractionListener and OnSignOutListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding the activity after it detaches.
        mSignOutListener = null;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, @Nullable Intent data ) {
        switch ( requestCode ) {
            case RC_SIGN_OUT_AZURE_AD:
                this.handleAzureAdSignOut(resultCode, data);
                break;

            case RC_SIGN_OUT_GSUITE:
                this.handleGsuiteSignOut(resultCode, data);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void initializeUI( @NonNull View view ) {
        mUserNameTextView = view.findViewById(R.id.tvUserName);
        mSignOutButton = view.findViewById(R.id.btnSignOut);
        mSignOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
            }
        });
        // Set once when the view is built; onCreate has already read mUserName, because it runs
        // before onCreateView.
        mUserNameTextView.setText(mUserName);
    }

    /**
     * CLOUD_TYPE_AZURE_AD and CLOUD_TYPE_GSUITE also sign out of their provider; every other value
     * skips any provider activity.
     */
    public void signOut() {
        switch ( mCloudType ) {
            case AuthInfo.CLOUD_TYPE_AZURE_AD:
                this.startAzureAdSignOut();
                break;

            case AuthInfo.CLOUD_TYPE_GSUITE:
                this.startGsuiteSignOut();
                break;

            default:
                this.startIdentitySignOut();
                break;
        }
    }

    private void startIdentitySignOut() {
        mSignOutListener.onSignOut();
    }

    private void startAzureAdSignOut() {
        Intent intent = new Intent(getActivity(), AzureAdSignInActivity.class);
        // The sign-out request reuses the sign-in activity with this flag; completion comes back
        // through onActivityResult under RC_SIGN_OUT_AZURE_AD.
        intent.putExtra("SigningIn", false);
        startActivityForResult(intent, RC_SIGN_OUT_AZURE_AD);
    }

    private void startGsuiteSignOut() {
        Intent intent = new Intent(getActivity(), GoogleSignInActivity.class);
        intent.putExtra("SigningIn", false);
        startActivityForResult(intent, RC_SIGN_OUT_GSUITE);
    }

    private void handleAzureAdSignOut( int resultCode, @Nullable Intent data ) {
        // Only RESULT_OK notifies the host; a cancelled or failed provider sign-out leaves
        // everything unchanged, and data is not read.
        if ( Activity.RESULT_OK == resultCode ) {
            mSignOutListener.onSignOut();
        }
    }

    private void handleGsuiteSignOut( int resultCode, @Nullable Intent data ) {
        if ( Activity.RESULT_OK == resultCode ) {
            mSignOutListener.onSignOut();
        }
    }

    public interface OnSignOutListener {
        void onSignOut();
    }
}
