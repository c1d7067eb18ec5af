/*
 * Callback that hands over an SMSConversationModel holding updated conversation information.
 */
package com.apps.pvt.listener;

import com.apps.pvt.model.SMSConversationModel;

public interface OnUpdateConversationInfo
{
	void updateConversationInfo(SMSConversationModel pConversationInfo);
}
