/*
 * Holds the first step of the find-or-register flow: it asks for a phone number, filled from the
 * "phone" argument when one is given. On the next button, Utils.getInputMobile checks the input. A
 * null result shows the invalid_phone toast, and any other value goes to the host
 * ActivityFindOrReg.onNext.
 */
package org.melneren.dahongren.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import org.melneren.dahongren.DaHongRen;
import org.melneren.dahongren.R;
import org.melneren.dahongren.Utils;
import org.melneren.dahongren.activities.ActivityFindOrReg;

import priv.tb.magi.Injection;
import priv.tb.magi.UIEvent;
import priv.tb.magi.UIInject;
import priv.tb.magi.ViewInject;

@UIInject(layout = R.layout.fragment_step_one,events = @UIEvent(views = R.id.btn_next,handler = "onNext"))
public class FragmentStepOne extends Fragment implements Injection {
	@ViewInject(R.id.edit_phone)
	EditText phone;
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the layout and binds phone, so phone can be used only after this call.
		View v = DaHongRen.get(getActivity()).injectFragment(this);
		Bundle args = getArguments();
		if( args != null)
			phone.setText(args.getString("phone", ""));
		return v;
	}

	void onNext(View v){
		ActivityFindOrReg act = (ActivityFindOrReg)getActivity();
		String input = Utils.getInputMobile(phone.getText().toString());
		if(input == null){
			Toast.makeText(act, getString(R.string.invalid_phone), Toast.LENGTH_SHORT).show();
		}else{
			act.onNext(input);
		}
	}
}
