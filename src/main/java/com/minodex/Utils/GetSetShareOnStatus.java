/*
 * Packs three share flags into one integer and unpacks them again.
 */
package com.minodex.Utils;

import java.util.ArrayList;

public class GetSetShareOnStatus {

    boolean whichit ,facebook , twitter ;

        /**
         * Twitter is bit 2, facebook bit 1 and whichit bit 0; with twitter and whichit set and
         * facebook not, this gives binary 101, which is 5.
         */
        public static int getIntShareStatus(boolean whichit ,boolean facebook , boolean twitter){

            String bin_status  = ""+((twitter)?1:0)+ "" +((facebook)?1:0)+""+((whichit)?1:0);
            return Integer.parseInt(bin_status, 2);

        }

        /**
         * Pads the binary string to three digits and returns the flags in the order whichit,
         * facebook, twitter; for example, 2 gives "010", which becomes false, true, false.
         */
        public static ArrayList<Boolean> getBoolShareStatus(int status){

            String bin_string = Integer.toBinaryString(status);
            if(bin_string.length()<2){
                bin_string = "0" + bin_string ;
            }

            if(bin_string.length()<3){
                bin_string = "0" + bin_string ;
            }

            ArrayList<Boolean> array = new ArrayList<Boolean>() ;
            for (int i = 0;i< 3 ; i++){
                char temp_char_value = bin_string.charAt(2-i);
                int temp_int_value = Character.getNumericValue(temp_char_value);
                array.add(temp_int_value==1);

            }
        return array;
    }
}
