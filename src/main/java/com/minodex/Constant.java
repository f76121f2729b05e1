/*
 * Holds app-wide constant values and enums: tab indices, paging counts, scale levels, drawing
 * ratios and colours, image send limits, and enums that map integer keys to result statuses and
 * notification types. Only final values live here, so callers read the fields directly and turn
 * received integers back into enums through each enum's fromKey.
 */
package com.minodex;

public class Constant {

    public enum UserType { User, Contact, Admin, BusinessUser }
    /**
     * Each status carries its own integer key, so the mapping does not depend on declaration
     * order; here the keys are 0 through 4.
     */
    public enum ResultStatus { Success(0), Created(1), Failed(2), Forbidden(3), Error(4);

        private final int key;
        ResultStatus(int i) {
            key = i;
        }

        public int getKey() {
            return key;
        }

        /**
         * Scans values() one by one and returns null when no constant has the key, so fromKey(5)
         * gives null and callers must check before switching on the result.
         */
        public static ResultStatus fromKey(int key) {
            for (ResultStatus type : ResultStatus.values()) {
                if (type.getKey() == key) {
                    return type;
                }
            }
            return null;
        }
    }

	public static final int TEASER_DURATION = 5000;
	/**
	 * Tab indices run from 0 without gaps, so they can be used directly as positions.
	 */
	public static final int TAB_EXPLORE=0;
	public static final int TAB_CAMERA=1;
	public static final int TAB_PROFILE=2;
	public static final int RESULT_CODE_WHICHIT_VIEW = 100;
	public static final int NUMBER_OF_WHICHITS_INIT=10;
	public static final int NUMBER_OF_WHICHITS_ADD=10;
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * The four level multipliers rise in order, from 0.75 up to 2.
	 */
	public static final float LOW_LEVEL=(float) 0.75;
	public static final float MEDIUM_LEVEL=(float) 1;
	public static final float HIGH_LEVEL=(float) 1.5;
	public static final float XHIGH_LEVEL=(float) 2;
	public static final int SELECTED_SPEED=25;
	/**
	 * This is a boxed Double, unlike the primitive constants around it, so it is unboxed wherever
	 * it is used in arithmetic.
	 */
	public static final Double COVER_RATIO=0.72;
    public static final int NUM_OF_WHICHITS =5;
    public static final int WHICHIT_VIEWTYPE_ALL = 0;
	public static final int WHICHIT_VIEWTYPE_PIC_ONLY=1;

    public static final float bottom_text_size=15f;
    public static final int bottom_padding=2;
    public static final int padding_between_images=5;
    public static final int padding_top_bottom_bars=8;
    /**
     * An id is appended directly after the trailing '=' to form the share address.
     */
    public static final String SHARE_ON_URL="www.app.example/semi.html?whid=";
    public static final String SERVER_URL="";

    /**
     * Keys run from 0 to 9 in declaration order; fromKey does the same linear lookup as
     * ResultStatus and returns null for any other integer, such as 10 or -1.
     */
    public static enum NotificationType{ Comment(0),Icons(1),Vote(2),Incoming(3),Following(4),ContactFromSocialNetwork(5),WhichitBlocked(6), SendWhichitFailed(7), FollowingRequest(8), HappyBirthday(9);
        NotificationType(int i) {
            key = i;
        }

        public int getKey() {
            return key;
        }

        public static NotificationType fromKey(int key) {
            for (NotificationType type : NotificationType.values()) {
                if (type.getKey() == key) {
                    return type;
                }
            }
            return null;
        }

        private final int key;
    }

    public static enum ImageSize{ small, large}
    public static enum UserAction {Follow, Unfollow, Approve, Block, UnBlock, Report, Cancel, Deny, Error, FollowOnHashTag, UnfollowOnHashTag };

    public static enum UserGender { Male, Female, UnKnown};
    public static enum RelationshipStatus { Strangers, Following, Blocked, Requested, Friends, Error, MySelf, Private, Followed };
    public static enum UsersListType { Followers, Following };
    public static enum SharingToNetworks { None, Whichit, Facebook, WhichitFacebook, Twitter, WhichitTwitter, FacebookTwitter, All };

    /**
     * The colours are hex strings in #AARRGGBB form, where the first byte after '#' is alpha.
     */
    public static final String SELECTED_COLOR_TRIANGLE_BOTTOM="#50000000";
    public static final String SELECTED_COLOR_TRIANGLE_TOP="#8525aae1";
    public static final String SELECTED_COLOR_LINE="#0025aae1";
    public static final String PERCENTAGE_COLOR_TRIANGLE="#50FFFFFF";
    public static final double SELECTED_TRIANGLE_BOTTOM_RATIO=3.5;
    public static final double SELECTED_TRIANGLE_TOP_RATIO=3.5;
    public static final int SELECTED_LINE_RATIO=25;

    public static final String LOCATION_TYPES="establishment";
    /**
     * The radius is kept as a String rather than a number, so callers use it as text.
     */
    public static final String LOCATION_RADIUS="300";

    public static final int IMAGE_SEND_HEIGHT=400;
    public static final int IMAGE_SEND_WIDTH=400;
    public static final int IMAGE_QAULITY_PERCENT=50;

}
