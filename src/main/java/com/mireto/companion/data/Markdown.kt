package com.mireto.companion.data

// A sample reply exercising block and inline markdown forms.
const val RICH_TRANSCRIPT_SAMPLE: String = """## Rich reply check

Here is **bold**, *italic*, `inline code`, ~~struck~~ and a [link](https://link.example).

1. Install the build
   ```kotlin
   val ready = checks.all { it.passed }
   ```
2. Run the checks
   - Nested bullet
   - [x] Done task

| Platform | Status | Notes |
| --- | --- | --- |
| iPhone | Shipped | Source of truth |
| Android | Preview | Rich transcript |

```swift
struct Row: View {
    let title: String // shown as is
    var body: some View { Text(title) }
}
```

> Quotes keep a bar on the left.

---

${'$'}${'$'}
E = mc^2 + \int_0^1 x\,dx
${'$'}${'$'}"""
