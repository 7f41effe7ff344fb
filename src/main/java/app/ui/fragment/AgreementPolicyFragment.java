/*
 * Shows an HTML string passed through newInstance in a WebView, with a return button that pops the
 * back stack.
 */
package app.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zennolor.avc.diga.moj.R;

/**
 * Displays the agreement content as HTML, see - {@link #newInstance(String)}
 */
public class AgreementPolicyFragment extends Fragment {

	/**
	 * Get an instance of AgreementPolicyFragment and insert the agreement into
	 * it as string
	 */
	public static AgreementPolicyFragment newInstance(String agreementContent) {
		Bundle arguments = new Bundle();
		// This key must match the one read back in onCreateView.
		arguments.putString("AGREEMENT_POLICY", agreementContent);
		AgreementPolicyFragment fragment = new AgreementPolicyFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dimora_agreement_policy, container, false);
		Bundle arguments = getArguments();
		// The empty default applies only when there are no arguments; if the key is missing,
		// Bundle.getString returns null.
		String agreementContent = "";
		if (arguments != null) {
			agreementContent = arguments.getString("AGREEMENT_POLICY");
		}
		WebView webView = (WebView) view.findViewById(R.id.web_view);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// The string is loaded as UTF-8 HTML with no base URL.
		webView.loadDataWithBaseURL(null, agreementContent, "text/html", "UTF-8", null);
		view.findViewById(R.id.button_return).setOnClickListener(this::closeFragment);
		return view;
	}

	/**
	 * Close the Fragment
	 */
	private void closeFragment(View view) {
		// Pops the top back-stack entry, which closes this fragment only when it was the last
		// transaction added to the back stack.
		getFragmentManager().popBackStack();
	}
}
