package com.obvotor.pad;

parcelable PadInfo;
