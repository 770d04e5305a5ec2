/*
 * Holds one user's credentials, profile fields, invitation data and account source, all set in one
 * pass by the private constructor behind the static factory. The source starts at -1 only as a
 * field default and always takes the constructor argument.
 */
package net.bradetec.model;

public class TrunxAccount {
	/**
	 * Gender codes are instance fields, not static, so they are read through an object.
	 */
	final public int GEN_Unknown = 0;
	final public int GEN_Male = 1;
	final public int GEN_Female = 2;

	/**
	 * Codes for the source argument, read back by getAcccountSource.
	 */
	public final static int ACCOUNT_SOURCE_TRUNX = 0;
	public final static int ACCOUNT_SOURCE_FACEBOOK = 1;
	public final static int ACCOUNT_SOURCE_GOOGLE = 2;
	public final static String ANONYMOUS_NAME = "anonymous";

	private int mSource = -1;

	public String userName, password, token, uid, realName, birthday;
	public boolean hasAvatar;
	public int gender;
	public String inviterID;
	public String invitationCode;

	public static TrunxAccount createInstance(String user, String pass,
			String token, String uid, String real, String bir, int gen,
			boolean isAvatar, String inviterID, String invitationCode,
			int source) {
		return new TrunxAccount(user, pass, token, uid, real, bir, gen, isAvatar, inviterID, invitationCode, source);
	}

	private TrunxAccount(String user, String pass, String token, String uid,
			String real, String bir, int gen, boolean isAvatar,
			String inviterID,
			String invitationCode, int source) {
		this.userName = user;
		this.password = pass;
		this.token = token;
		this.uid = uid;
		this.realName = real;
		this.birthday = bir;
		this.gender = gen;
		this.hasAvatar = isAvatar;
		this.inviterID = inviterID;
		this.invitationCode = invitationCode;
		this.mSource = source;
	}

	public int getAcccountSource() {
		return mSource;
	}
}
