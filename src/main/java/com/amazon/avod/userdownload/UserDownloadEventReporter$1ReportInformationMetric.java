package com.amazon.avod.userdownload;
