/*
 * Builds the HTML documents that host a widget, as plain strings, in two variants chosen by
 * `page`. The bridged variant has an empty `#__root`, the CSP meta tag, transparent non-scrolling
 * styles and the inline bridge script; `androidShell` also injects a `window.webkit` shim so that
 * the script's messages reach the `AndroidWidget` interface. The standalone variant holds the
 * widget's own code and title, with an opaque background and no policy or script. Both variants
 * take their colours from `themeVars` through `themeCSS` into `<style id="theme">`, which the
 * script's `theme` helper can later replace. The messages the script posts are the ones
 * `WidgetMessage.from` decodes.
 */
package com.mireto.companion.remote

/**
 * The widget host page. It renders the model's HTML into a WebView, while the
 * bridged shell is confined by a CSP (`default-src 'none'` + per-resource
 * origin allowlists).
 *
 * Theme CSS variables, resize, link and prompt messages go through
 * `window.webkit.messageHandlers.miretoWidget`; on Android that object is a
 * shim forwarding to the `AndroidWidget` JS interface.
 */
object WidgetPage {

    /**
     * The shim in `androidShell` spells this name as a literal, so renaming the JavaScript
     * interface means changing both places.
     */
    const val bridge = "AndroidWidget"

    /**
     * The bridge script and the shim also spell out this handler name as a literal, in
     * `window.webkit.messageHandlers.miretoWidget`.
     */
    const val handler = "miretoWidget"

    /**
     * Only the bridged page gets this policy. `'unsafe-inline'` in script-src is what lets the
     * inline shim and bridge script run, and `default-src 'none'` blocks any resource kind not
     * listed here. Images may load from any https origin, and workers only from blob URLs.
     */
    const val policy =
        "default-src 'none'; " +
            "script-src 'unsafe-inline' https://cdnjs.cloudflare.com https://esm.sh https://cdn.jsdelivr.net https://unpkg.com; " +
            "style-src 'unsafe-inline' https://fonts.googleapis.com https://cdnjs.cloudflare.com https://cdn.jsdelivr.net " +
            "https://unpkg.com; " +
            "font-src data: https://fonts.gstatic.com https://cdnjs.cloudflare.com https://cdn.jsdelivr.net https://unpkg.com; " +
            "img-src data: blob: https:; " +
            "connect-src https://cdnjs.cloudflare.com https://esm.sh https://cdn.jsdelivr.net https://unpkg.com; " +
            "worker-src blob:"

    // CSS custom-property table: name, light value, dark value.
    val themeVars: List<Triple<String, String, String>> = listOf(
        Triple("--surface-0", "#f9f9f7", "#1a1a1a"),
        Triple("--surface-1", "#f4f4f2", "#27272a"),
        Triple("--surface-2", "#ffffff", "#202020"),
        Triple("--surface-3", "#ffffff", "#2a2a2a"),
        Triple("--text-primary", "#0b0b0b", "#ededed"),
        Triple("--text-secondary", "#52514e", "#a1a1aa"),
        Triple("--text-muted", "#8a8a8a", "#8a8a8a"),
        Triple("--text-accent", "#185fa5", "#85b7eb"),
        Triple("--border", "#e8e8e5", "#333"),
        Triple("--border-strong", "#d4d4d0", "#444"),
        Triple("--border-stronger", "#bbbbb8", "#555"),
        Triple("--bg-accent", "#e6f1fb", "#0c447c"),
        Triple("--radius", "10px", "10px"),
        Triple("--bg-danger", "#fcebeb", "#501313"),
        Triple("--text-danger", "#a32d2d", "#f09595"),
        Triple("--bg-success", "#eaf3de", "#173404"),
        Triple("--text-success", "#3b6d11", "#97c459"),
        Triple("--bg-warning", "#faeeda", "#412402"),
        Triple("--text-warning", "#854f0b", "#ef9f27"),
        Triple("--border-accent", "#185fa5", "#85b7eb"),
        Triple("--border-danger", "#a32d2d", "#f09595"),
        Triple("--border-success", "#3b6d11", "#97c459"),
        Triple("--border-warning", "#854f0b", "#ef9f27"),
        Triple("--font-sans", "-apple-system, system-ui, sans-serif", "-apple-system, system-ui, sans-serif"),
        Triple("--font-mono", "ui-monospace, SFMono-Regular, Menlo, monospace", "ui-monospace, SFMono-Regular, Menlo, monospace"),
        Triple("--font-voice", "Georgia, 'Times New Roman', serif", "Georgia, 'Times New Roman', serif"),
    )

    /** The dark/light theme token block. */
    fun themeCSS(dark: Boolean): String {
        // Each variable becomes one declaration ending in `;`, joined with no separator. For
        // example, `dark = true` turns the first entry into `--surface-0:#1a1a1a;`. Font stacks
        // contain commas but stay within one declaration.
        val body = themeVars.joinToString("") { (name, lightValue, darkValue) ->
            "$name:${if (dark) darkValue else lightValue};"
        }
        // Scoping to `:root` makes the variables visible to every rule in `styles`. The result
        // looks like `:root{--surface-0:#f9f9f7;...}`.
        return ":root{$body}"
    }

    /** The bridged WebView shell with an empty root. */
    fun shell(dark: Boolean): String = page(dark, body = "", isAndroid = true)

    /**
     * The first `<body>` in the shell is the real body tag, because the head holds only meta,
     * style and title markup. The shim therefore runs before the bridge script that comes after
     * `#__root`, and `post` finds `window.webkit` already defined. The shim serialises each
     * message with `JSON.stringify`, so the Android interface receives a string, not an object.
     */
    fun androidShell(dark: Boolean): String =
        shell(dark).replaceFirst(
            "<body>",
            "<body><script>" +
                "window.webkit={messageHandlers:{miretoWidget:{postMessage:function(m){" +
                "AndroidWidget.postMessage(JSON.stringify(m))}}}};</script>",
        )

    /**
     * A complete standalone document of the widget (download / preview),
     * without CSP or bridge script.
     */
    fun standalone(widget: LiveWidget, dark: Boolean): String =
        page(dark, body = widget.code, isAndroid = false, title = widget.title.ifEmpty { "Widget" })

    /**
     * `isAndroid` switches four things: the CSP tag, the bridge script, where the icon stylesheet
     * goes, and which base styles are used. Only `standalone` passes a title.
     */
    private fun page(isDark: Boolean, body: String, isAndroid: Boolean, title: String = ""): String {
        // `mode` goes into both `data-mode`, which the `[data-mode="dark"] .c-*` rules in `styles`
        // match, and the inline `color-scheme`. The script's `applyTheme` later rewrites both
        // values.
        val mode = if (isDark) "dark" else "light"
        val csp = if (isAndroid) {
            "<meta http-equiv=\"Content-Security-Policy\" content=\"$policy\" />"
        } else {
            ""
        }
        // Titles are only set on standalone pages, where a title of `Widget` is used if the
        // widget's own title is empty.
        val titleTag = if (title.isEmpty()) "" else "<title>${escaped(title)}</title>"
        // The script collects script elements assigned through `innerHTML`, which the browser does
        // not run, and re-creates them in document order. A script with `src` waits for `onload`,
        // and a failed load moves on to the next. After the last one, it reports the height at
        // once and again after 300 ms. `postHeight` skips changes under 2 px, for example 401
        // after 400. `render` never runs scripts, while `execute` does. `ready` is posted last,
        // once `window.__miretoWidget` exists.
        val bridgeScript = if (isAndroid) "<script>${script}</script>" else ""
        // Icons webfont: in the head for standalone, after the bridge script otherwise.
        val iconsHref = "https://cdn.jsdelivr.net/npm/@tabler/icons-webfont@3/dist/tabler-icons.min.css"
        // The policy lists this stylesheet's host under both style-src and font-src, so the
        // stylesheet and its fonts can load in the bridged page.
        val iconsLink = "<link rel=\"stylesheet\" href=\"$iconsHref\" />"

        // The ids `__root` and `theme` must match the `getElementById` lookups in the bridge
        // script, or its render and theme helpers will operate on null. `styles` receives
        // `isAndroid.not()` because its parameter means standalone.
        return (
            "<!doctype html><html data-mode=\"$mode\" style=\"color-scheme:$mode\"><head>" +
                "<meta charset=\"utf-8\" />\n" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no\" />\n" +
                csp +
                (if (isAndroid) "" else iconsLink) +
                titleTag +
                "\n<style id=\"theme\">${themeCSS(isDark)}</style>\n" +
                "<style>${styles(isAndroid.not())}</style></head>\n" +
                "<body><div id=\"__root\">$body</div>$bridgeScript" +
                (if (isAndroid) iconsLink else "") +
                "</body></html>"
            )
    }

    /**
     * `&` is replaced first, so the `&lt;` produced by the second step is not escaped again. For
     * example, `A<B & C` becomes `A&lt;B &amp; C`.
     */
    private fun escaped(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;")

    /**
     * Base stylesheet; standalone pages get an opaque background, the bridged
     * shell a transparent, non-scrolling one.
     */
    private fun styles(isStandalone: Boolean): String {
        // The bridged page is transparent so that whatever sits behind the WebView shows through.
        // `overflow:hidden` stops scrolling inside it, and the script reports `#__root`'s
        // `scrollHeight` in height messages instead.
        val hostReset = if (isStandalone) {
            "background:var(--surface-2);"
        } else {
            "overflow:hidden;background:transparent;-webkit-touch-callout:none;"
        }
        // A backslash at a line end marks a continuation. After `trimIndent`, `replace("\\\n",
        // "")` removes each backslash with its newline, which joins a split rule back into one
        // line. The `.c-*` colour classes set `--ct` and `--cu`, which `.t`, `.th` and `.ts` read,
        // falling back to the text variables when no colour class is present.
        return """
        html,body{margin:0;padding:0;$hostReset\
        color:var(--text-primary);font-family:var(--font-sans);font-size:15px;line-height:1.6;\
        -webkit-font-smoothing:antialiased;-webkit-text-size-adjust:100%;-webkit-tap-highlight-color:transparent;}
        *,*::before,*::after{box-sizing:border-box;margin:0;padding:0;}
        #__root{width:100%;padding:18px 16px;}
        #__root svg{max-width:100%;height:auto;}
        .sr-only{position:absolute;width:1px;height:1px;padding:0;margin:-1px;overflow:hidden;clip:rect(0,0,0,0);white-space:nowrap;border:0;}
        h1{font-size:22px;font-weight:600;line-height:1.3;color:var(--text-primary);margin:0 0 0.75rem;}
        h2{font-size:19px;font-weight:600;line-height:1.3;color:var(--text-primary);margin:0 0 0.5rem;}
        h3{font-size:16px;font-weight:600;line-height:1.3;color:var(--text-primary);margin:0 0 0.5rem;}
        h4,h5,h6{font-size:14px;font-weight:600;line-height:1.4;color:var(--text-primary);margin:0 0 0.5rem;}
        p{margin:0 0 0.75rem;line-height:1.7;color:var(--text-secondary);}
        a{color:var(--text-accent);text-decoration:none;}
        label{font-size:13px;font-weight:500;color:var(--text-secondary);letter-spacing:0.01em;}
        input,select,textarea{font:inherit;font-size:16px;color:var(--text-primary);background:var(--surface-2,#fff);\
        border:1px solid var(--border);border-radius:var(--radius);padding:0.5rem 0.75rem;outline:none;width:auto;}
        input:focus,select:focus,textarea:focus{border-color:var(--text-accent);box-shadow:0 0 0 2px var(--bg-accent);}
        textarea{resize:vertical;min-height:2.5rem;}
        input[type="range"]{-webkit-appearance:none;appearance:none;background:transparent;border:none;padding:0;height:28px;width:100%;}
        input[type="range"]:focus{box-shadow:none;}
        input[type="range"]::-webkit-slider-runnable-track{height:5px;border-radius:3px;background:var(--border);}
        input[type="range"]::-webkit-slider-thumb{-webkit-appearance:none;appearance:none;width:22px;height:22px;border-radius:50%;\
        background:var(--surface-2,#fff);border:1px solid var(--border-strong);margin-top:-9px;box-shadow:0 1px 4px rgba(0,0,0,0.10);}
        input[type="checkbox"],input[type="radio"]{width:18px;height:18px;padding:0;margin:0 6px 0 0;accent-color:var(--text-accent);\
        vertical-align:middle;border:none;}
        select{padding-right:2rem;background-image:url("data:image/svg+xml,%3Csvg xmlns='http://www.w3.org/2000/svg' width='12' \
        height='12' viewBox='0 0 12 12'%3E%3Cpath d='M3 4.5L6 7.5L9 4.5' fill='none' stroke='%23888' stroke-width='1.5' \
        stroke-linecap='round'/%3E%3C/svg%3E");background-repeat:no-repeat;background-position:right 0.6rem center;\
        -webkit-appearance:none;appearance:none;}
        button{font:inherit;font-size:14px;font-weight:500;color:var(--text-primary);background:var(--surface-2,#fff);\
        border:0.5px solid var(--border);border-radius:var(--radius);padding:0.5rem 1rem;transition:background 0.15s,border-color 0.15s;}
        button:active{transform:scale(0.98);background:var(--surface-1);}
        table{width:100%;border-collapse:collapse;font-size:14px;}
        th,td{padding:0.5rem 0.75rem;text-align:left;border-bottom:0.5px solid var(--border);}
        th{font-weight:500;color:var(--text-secondary);font-size:13px;}
        code{font-family:var(--font-mono);font-size:0.875em;background:var(--surface-1);padding:0.15em 0.35em;border-radius:4px;}
        pre{font-family:var(--font-mono);font-size:13px;background:var(--surface-1);padding:1rem;border-radius:var(--radius);\
        overflow-x:auto;line-height:1.5;}
        pre code{background:transparent;padding:0;border-radius:0;}
        hr{border:none;border-top:0.5px solid var(--border);margin:1rem 0;}
        text{fill:var(--text-primary);}
        .t{fill:var(--ct,var(--text-primary));}
        .th{fill:var(--ct,var(--text-primary));font-weight:500;}
        .ts{fill:var(--cu,var(--text-secondary));}
        .c-purple{fill:#EEEDFE;stroke:#534AB7;--ct:#3C3489;--cu:#534AB7;}
        .c-teal{fill:#E1F5EE;stroke:#0F6E56;--ct:#085041;--cu:#0F6E56;}
        .c-coral{fill:#FAECE7;stroke:#993C1D;--ct:#712B13;--cu:#993C1D;}
        .c-pink{fill:#FBEAF0;stroke:#993556;--ct:#72243E;--cu:#993556;}
        .c-gray{fill:#F1EFE8;stroke:#5F5E5A;--ct:#444441;--cu:#5F5E5A;}
        .c-blue{fill:#E6F1FB;stroke:#185FA5;--ct:#0C447C;--cu:#185FA5;}
        .c-green{fill:#EAF3DE;stroke:#3B6D11;--ct:#27500A;--cu:#3B6D11;}
        .c-amber{fill:#FAEEDA;stroke:#854F0B;--ct:#633806;--cu:#854F0B;}
        .c-red{fill:#FCEBEB;stroke:#A32D2D;--ct:#791F1F;--cu:#A32D2D;}
        [data-mode="dark"] .c-purple{fill:#3C3489;stroke:#AFA9EC;--ct:#CECBF6;--cu:#AFA9EC;}
        [data-mode="dark"] .c-teal{fill:#085041;stroke:#5DCAA5;--ct:#9FE1CB;--cu:#5DCAA5;}
        [data-mode="dark"] .c-coral{fill:#712B13;stroke:#F0997B;--ct:#F5C4B3;--cu:#F0997B;}
        [data-mode="dark"] .c-pink{fill:#72243E;stroke:#ED93B1;--ct:#F4C0D1;--cu:#ED93B1;}
        [data-mode="dark"] .c-gray{fill:#444441;stroke:#B4B2A9;--ct:#D3D1C7;--cu:#B4B2A9;}
        [data-mode="dark"] .c-blue{fill:#0C447C;stroke:#85B7EB;--ct:#B5D4F4;--cu:#85B7EB;}
        [data-mode="dark"] .c-green{fill:#27500A;stroke:#97C459;--ct:#C0DD97;--cu:#97C459;}
        [data-mode="dark"] .c-amber{fill:#633806;stroke:#EF9F27;--ct:#FAC775;--cu:#EF9F27;}
        [data-mode="dark"] .c-red{fill:#791F1F;stroke:#F09595;--ct:#F7C1C1;--cu:#F09595;}
        """.trimIndent().replace("\\\n", "")
    }

    // The bridge + theme/render/execute helpers.
    private val script: String = """
        (function(){
          var root=document.getElementById('__root');
          var themeEl=document.getElementById('theme');
          var lastHeight=0;
          function post(m){try{window.webkit.messageHandlers.miretoWidget.postMessage(m);}catch(e){}}
          function applyTheme(css,dark){
            themeEl.textContent=css;
            document.documentElement.style.colorScheme=dark?'dark':'light';
            document.documentElement.setAttribute('data-mode',dark?'dark':'light');
          }
          function runScripts(){
            var scripts=Array.from(root.querySelectorAll('script'));
            var idx=0;
            function runNext(){
              if(idx>=scripts.length){postHeight();setTimeout(postHeight,300);return;}
              var old=scripts[idx++];
              var s=document.createElement('script');
              for(var j=0;j<old.attributes.length;j++){s.setAttribute(old.attributes[j].name,old.attributes[j].value);}
              var hasSrc=s.hasAttribute('src');
              if(hasSrc){s.onload=function(){postHeight();runNext();};s.onerror=runNext;}
              else{s.textContent=old.textContent;}
              old.parentNode.replaceChild(s,old);
              if(!hasSrc)runNext();
            }
            runNext();
          }
          function postHeight(){
            var h=Math.ceil(root.scrollHeight);
            if(Math.abs(h-lastHeight)<2) return;
            lastHeight=h;
            post({type:'height',height:h});
          }
          window.sendPrompt=function(t){post({type:'sendPrompt',text:String(t)});};
          window.openLink=function(u){post({type:'openLink',url:String(u)});};
          document.addEventListener('click',function(e){
            var a=e.target&&e.target.closest?e.target.closest('a[href]'):null;
            if(a&&a.getAttribute('href')){e.preventDefault();window.openLink(a.href);}
          });
          if(window.ResizeObserver){new ResizeObserver(postHeight).observe(root);}
          window.__miretoWidget={
            theme:applyTheme,
            render:function(html){root.innerHTML=html;postHeight();},
            execute:function(html){root.innerHTML=html;postHeight();runScripts();}
          };
          post({type:'ready'});
        })();
        """.trimIndent()
}
