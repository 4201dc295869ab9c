package app.ui

/** DesktopClient's name for its two UDP input lanes (inputBatcher, secondaryInputBatcher): an InputStreamer. */
class Batcher : InputStreamer()

/** The gamepad sender's name for the same UDP input lane: an InputStreamer. */
class UdpGamepadSender : InputStreamer()
