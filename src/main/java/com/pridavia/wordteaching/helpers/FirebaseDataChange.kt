/*
 * Callbacks through which the Firebase helpers hand back fetched links and name lists, each
 * defaulting to doing nothing.
 */
package com.pridavia.wordteaching.helpers

interface FirebaseDataChange {
    //sending list of links
    fun returnMapOfUrls(mapOfUrl: HashMap<String,String>){}
    fun returnListOfFiles(list: ArrayList<String>){}
    fun returnListOfDateFolders(list: ArrayList<String>){}
}
