package com.galmevex.sec.android.managers
