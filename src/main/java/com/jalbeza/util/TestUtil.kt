package com.jalbeza.util

import android.content.Context

class TestUtil {

    public fun test1(context: Context){
        // Sends the fixed query "hello" through HttpUtil with the caller's context.
        HttpUtil.postSearchKeyword(context,"hello")
    }

    public fun test2(){

    }

}
