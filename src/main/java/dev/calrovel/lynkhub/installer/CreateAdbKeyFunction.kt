package dev.calrovel.lynkhub.installer
