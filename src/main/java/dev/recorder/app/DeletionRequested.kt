package dev.recorder.app

private class DeletionRequested : Exception()
