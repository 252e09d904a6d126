package com.zenralor.microbot
