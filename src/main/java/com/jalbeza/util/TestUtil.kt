package com.jalbeza.util

import android.content.Context

class TestUtil {

    public fun test1(context: Context){
        // Sends the fixed query "hello" through NetUtil with the caller's context.
        NetUtil.postSearch(context,"hello")
    }

    public fun test2(){

    }

}
