package com.galmevex.sec.android.data
