package com.minodex.contacts;

/**
 * The Recent tab. ContactUsersFragment does the work for the arguments' TYPE "RECENT".
 */
public class ContactRecentFragment extends ContactUsersFragment {

}
