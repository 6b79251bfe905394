package com.altatix.speech.piper
