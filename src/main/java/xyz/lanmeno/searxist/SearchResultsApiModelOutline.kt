package xyz.lanmeno.searxist
