package com.galmevex.sec.delivery.models

/**
 * An activation record that a delivery may be given; none of its content is read yet.
 */
class ActivationRecord
