package com.obvotor.pad;

parcelable PadMotionEvent;
