/*
 * Names the icons that buttons and callouts choose from, such as Symbol.Wireless and Symbol.Qr in
 * the Wi-Fi pairing controls.
 */
package studio.quarilix

enum class Symbol {
    Home,
    Link,
    Activity,
    Help,
    Send,
    Receive,
    Files,
    Document,
    Cable,
    Wireless,
    Copy,
    Chevron,
    Shield,
    Transfer,
    Settings,
    ShareUp,
    ShareDown,
    Qr,
    Phone,
    Monitor,
    Laptop,
    Back,
    Info,
    External,
    ArrowRight,
    Pin,
    Radio,
}
