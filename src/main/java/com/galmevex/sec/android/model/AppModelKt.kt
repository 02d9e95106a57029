package com.galmevex.sec.android.model
