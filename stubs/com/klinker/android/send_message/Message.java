// Stand-in for com.klinker.android.send_message.Message (android-smsmms): the text, the
// recipients (one address or a comma-separated list), the send type and an image.
package com.klinker.android.send_message;

import android.graphics.Bitmap;

public class Message {
	final String text;
	final String[] addresses;
	int type;
	Bitmap image;

	public Message(String text, String address) {
		this.text = text;
		this.addresses = address == null ? new String[0] : address.replace(" ", "").split(",");
	}

	public void setType(int type) { this.type = type; }
	public void setImage(Bitmap image) { this.image = image; }
}
