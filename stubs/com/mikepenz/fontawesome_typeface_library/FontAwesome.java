package com.mikepenz.fontawesome_typeface_library;

/** Stand-in for the FontAwesome typeface library: the icon names the app's drawer items use. */
public class FontAwesome {

    public enum a_2 {
        faw_home, faw_database, faw_cog, faw_envelope, faw_share_alt, faw_question, faw_times
    }
}
