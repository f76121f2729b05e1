/*
 * Pairs each flash mode keyword with a button drawable that swaps images when pressed.
 * GetFlashStateList builds the three modes on, off and auto once, in that order, and returns the
 * same cached list on every later call.
 */
package com.minodex.Utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.minodex.R;

import java.util.ArrayList;

public class FlashState {

    private StateListDrawable m_StateListDrawable = new StateListDrawable();

    private String m_FlashParam;

    public String getFlashParam()
    {
        return m_FlashParam;
    }

    public StateListDrawable getStateListDrawable()
    {
        return m_StateListDrawable;
    }

    /**
     * The Context is used only on the first call; later calls return the cached list whatever
     * Context is passed.
     */
    public static ArrayList<FlashState> GetFlashStateList(Context i_Context)
    {
        if(m_FlashStates == null)
        {
            m_FlashStates = new ArrayList<FlashState>();
            m_FlashStates.add(new FlashState(i_Context.getResources().getDrawable(R.drawable.device_access_flash_on), i_Context.getResources().getDrawable(R.drawable.device_access_flash_on_tap),"on"));
            m_FlashStates.add(new FlashState(i_Context.getResources().getDrawable(R.drawable.device_access_flash_off), i_Context.getResources().getDrawable(R.drawable.device_access_flash_off_tap), "off"));
            m_FlashStates.add(new FlashState(i_Context.getResources().getDrawable(R.drawable.device_access_flash_automatic), i_Context.getResources().getDrawable(R.drawable.device_access_flash_automatic_tap),"auto"));
        }

        return m_FlashStates;
    }

    private static ArrayList<FlashState> m_FlashStates;


    public FlashState(Drawable m_ButtonSrcNormal, Drawable m_ButtonSrcTap,String flashParam)
    {

        // StateListDrawable uses the first state set that matches, so the pressed state comes
        // first and the empty set goes last as the fallback for every other state.
        m_StateListDrawable.addState(new int[] {
                        android.R.attr.state_pressed }, m_ButtonSrcTap);

        m_StateListDrawable.addState(
                new int[] {
                        android.R.attr.state_focused }, m_ButtonSrcNormal);

        m_StateListDrawable.addState(
                new int[] {}, m_ButtonSrcNormal);

        m_FlashParam = flashParam;
    }

}
