/*
 * Builds a share email body from a formatted string resource filled with the current account's
 * real name, the room name and the url. It returns an empty string when the room is null or the
 * url is empty.
 */
package net.bradetec.ui.sharepix;

import android.content.Context;
import android.text.TextUtils;

import net.bradetec.AccountManager;
import net.bradetec.R;
import net.bradetec.model.SPRoom;

public class SharepixEmailBuilder {
	public static String buildEmailBody(Context context,SPRoom room, String url)
	{
		String emailBody = "";
		if(room != null)
		{
			String displayName = "";
			//nick name
			AccountManager am = AccountManager.getInstance();
			// The current account is dereferenced directly, so one must exist whenever a room is
			// passed; a blank real name falls back to a string resource.
			displayName = am.getCurrentAccount().realName;
			
			
			if(android.text.TextUtils.isEmpty(displayName))
				displayName = context.getString(R.string.i);
			if(!TextUtils.isEmpty(url))
				emailBody = context.getString(R.string.sharepix_email_body, displayName,room.getRoomName(),url);
				
		}
		return emailBody;
		
	}
	
}
