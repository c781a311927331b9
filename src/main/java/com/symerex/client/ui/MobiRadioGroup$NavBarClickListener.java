package com.symerex.client.ui;

import android.widget.RadioButton;
import android.widget.RadioGroup;

class MobiRadioGroup$NavBarClickListener implements MobiRadioButton.RadioButtonClickListener {

	final MobiRadioGroup radioGroup;
	
	MobiRadioGroup$NavBarClickListener(MobiRadioGroup radioGroup) {
		this.radioGroup = radioGroup;
	}
	

	@Override
	public void onRadioButtonClick(RadioButton rb) {
		
		RadioGroup group = (RadioGroup) rb.getParent();
		// Fires only when the clicked button is already the checked one. Does nothing if no
		// check listener has been set.
		if (group.getCheckedRadioButtonId() == rb.getId() && radioGroup.mOnCheckListener != null) {
			radioGroup.mOnCheckListener.onCheckedChanged(group, rb.getId());
		}
		
	}

}
