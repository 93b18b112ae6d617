package com.fenvinex.edmmusic;

/**
 * SoundCloud web API settings; LoadSongList and SearchTask read them.
 */
public class SoundCloudUtil {
     public static String apiURL="https://api.soundcloud.com";
     public static String clientID="YOUR_SOUNDCLOUD_CLIENT_ID";
     /** The genre each list index loads: 0 hot, 1 house, 2 dubstep, 3 drum & bass, 4 drumstep, 5 melodic. */
     public static String[] categoryGenres={"edm","house","dubstep","drum & bass","drumstep","melodic dubstep"};
}
