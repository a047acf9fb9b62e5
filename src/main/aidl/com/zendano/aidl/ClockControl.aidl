package com.zendano.aidl;

// Ride timer and music control, served by com.zendano.service.MyService.
interface ClockControl {
	void start();
	void pause();
	void over();
	void playmusic();
}
