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
		// Fires only when the clicked button is already the checked one. A check listener must
		// have been set first.
		if (group.getCheckedRadioButtonId() == rb.getId()) {
			radioGroup.mOnCheckListener.onCheckedChanged(group, rb.getId());
		}
		
	}

}
